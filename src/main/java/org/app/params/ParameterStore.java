package org.app.params;

import java.util.Map;

/**
 * Contract for a string-keyed parameter map that can be cleared, merged into and read back.
 */
public interface ParameterStore {

    /**
     * Clears parameters.
     */
    void clear();

    /**
     * Merges passed parameters.
     *
     * @param params New param values
     */
    void merge(Map<String, String> params);

    /**
     * Returns parameters.
     *
     * @return Parameters
     */
    Map<String, String> getParameters();
}
