package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

/**
 * Gson target for one entry of a search response's searchResult list.
 */
public class SearchResult {
    private Properties properties;

    public Properties getProperties() {
        return properties;
    }
}
