/*
 * Gson-filled metadata of a search reply: hasMatch decides whether AmazonSearch caches and applies
 * the result, and deepLink becomes the product's results URL.
 */
package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

public class ResultMetadata {
    private Boolean hasMatch;
    private String deepLink;

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public Boolean getHasMatch() {
        return hasMatch;
    }

    public void setHasMatch(Boolean hasMatch) {
        this.hasMatch = hasMatch;
    }
}
