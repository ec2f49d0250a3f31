package com.motorola.camera.detector.results.tidbit.actions.AmazonProduct;

/**
 * Gson target for the product shown by a search result. Field names match the JSON keys; the
 * service sends every value as a string.
 */
public class Properties {
    private String title;
    private String byLine;
    private String price;
    private String reviewCount;
    private String isPrime;
    private String starRating;
    private String thumbnail;
    private String deepLink;

    public String getTitle() {
        return title;
    }

    public String getByLine() {
        return byLine;
    }

    public String getPrice() {
        return price;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public String getIsPrime() {
        return isPrime;
    }

    public String getStarRating() {
        return starRating;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
