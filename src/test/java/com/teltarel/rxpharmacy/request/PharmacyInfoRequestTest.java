package com.teltarel.rxpharmacy.request;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.model.Pharmacy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PharmacyInfoRequestTest {

    @Test
    public void configIsStored() {
        Result<Boolean> result = new Result<>();
        assertFalse(sendOk(new PharmacyInfoRequest(app(), PHARMACY_ID, result), result));

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db());
        assertEquals("Riverside Pharmacy", pharmacy.getPharmacyName());
        assertEquals(3, PharmacyDao.getLocations(db(), pharmacy).size());
        assertTrue(PharmacyDao.getFeatures(db(), pharmacy).size() > 0);
    }

    @Test
    public void newerForcedVersionAsksForUpdateAndStoresNothing() throws Exception {
        clearDatabase();
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn().baseUrl() + "/v1/config/" + PHARMACY_ID).openConnection();
        connection.setRequestProperty("Authorization", "AppToken=test");
        InputStream in = connection.getInputStream();
        JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        config.put("release", new JSONObject().put("forcedAndroidVersionCode", 20181212));

        assertTrue(new PharmacyInfoRequest(app(), PHARMACY_ID, new Result<Boolean>()).parseConfig(config.toString()));
        assertNull(PharmacyDao.getPharmacy(db()));
    }
}
