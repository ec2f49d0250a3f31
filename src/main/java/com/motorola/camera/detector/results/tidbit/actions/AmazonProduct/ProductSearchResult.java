/*
 * Gson fills this data holder from the product search JSON reply by matching field names to keys.
 * AmazonSearch reads resultMetadata for the match flag and deep link, and uses the size of
 * searchResult as the result count.
 */
package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

import java.util.List;

public class ProductSearchResult {
    private List<SearchResult> searchResult = null;
    private ResultMetadata resultMetadata;
    private String queryId;

    public List<SearchResult> getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(List<SearchResult> searchResult) {
        this.searchResult = searchResult;
    }

    public ResultMetadata getResultMetadata() {
        return resultMetadata;
    }

    public void setResultMetadata(ResultMetadata resultMetadata) {
        this.resultMetadata = resultMetadata;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }
}
