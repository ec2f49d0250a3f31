/*
 * Models a detected product, identified by productId, and turns it into up to three actions in
 * this order: a web search for the id, a copy to the clipboard, and a plain-text share. The search
 * and share actions need a non-empty id and an intent that TidbitAction.isSupported accepts. The
 * copy action, built from getCopyContents, only needs a non-null id. The title depends on
 * AmazonSearch.isEnabled, and the details string falls back to an empty string when the id is
 * null.
 */
package com.motorola.camera.detector.results.tidbit;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.AmazonSearch;
import com.motorola.camera.detector.results.tidbit.actions.AmazonProduct.ProductSearchResult;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Product.
 */
public class Product implements ITidbitData {

    /**
     * Detected product identifier; the only field that the actions, title, details and field count
     * read.
     */
    public String productId;
    public int resultsCount;
    public String resultsUrl;
    public ProductSearchResult amazonSearchResult;
    public boolean isAmazonPending;

    @Override
    public Kind getKind() {
        return Kind.Product;
    }

    public List<TidbitAction> getAllActions() {
        List<TidbitAction> actions = new ArrayList<>();
        TidbitAction searchAction = getSearchAction(this);
        if (searchAction != null) {
            actions.add(searchAction);
        }

        TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }

        TidbitAction shareAction = getShareAction();
        if (shareAction != null) {
            actions.add(shareAction);
        }

        return actions;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> actionStrings = new ArrayList<>();
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_product));
        stringBuilder.append(":");
        stringBuilder.append(" ");

        // A null or empty id leaves just the label followed by ": ".
        if((productId != null) && (!productId.isEmpty())){
            stringBuilder.append(productId);
        }

        actionStrings.add(stringBuilder.toString());
        return actionStrings;
    }

    @Override
    public TidbitAction getShareAction() {
        IntentAction action = null;
        // Share sends the id as EXTRA_TEXT with type text/plain, and yields null when isSupported
        // rejects the intent.
        if ((productId != null) && (!productId.isEmpty())){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, productId);

            if (TidbitAction.isSupported(shareIntent)) {
                action = new IntentAction(TidbitAction.Resource.SHARE, shareIntent);
            }
        }
        return action;
    }

    @Override
    public String getTitleString() {
        // With Amazon search enabled, the title is a formatted string that takes productId as its
        // argument; otherwise it is the plain product label.
        if (AmazonSearch.isEnabled()) {
            return CameraApp.getInstance().getString(R.string.aware_info_amazon_no_results,
                    productId);
        } else {
            return CameraApp.getInstance().getString(R.string.aware_info_product);
        }
    }

    @Override
    public String getDetailsString() {
        final String copyContents = getCopyContents();
        return copyContents == null ? "" : copyContents;
    }

    private static TidbitAction getSearchAction(Product product) {
        TidbitAction action = null;
        // Web search passes the id as the SearchManager.QUERY extra; a null or empty id, or an
        // unsupported intent, yields null.
        if (product.productId != null && !product.productId.isEmpty()) {
            Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, product.productId);

            if (TidbitAction.isSupported(searchIntent)) {
                action = new IntentAction(TidbitAction.Resource.SEARCH, searchIntent);
            }
        }
        return action;
    }

    @Override
    public TidbitAction getCopyAction() {
        final String contents = getCopyContents();
        final String appName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        // An empty id still gives a non-null ClipData, so the copy action appears even when search
        // and share do not; only a null id removes it.
        final ClipData clipData = contents != null ?
                ClipData.newPlainText(appName, contents) : null;

        TidbitAction action = null;

        if (clipData != null) {
            action =  new ClipboardAction(clipData);
        }

        if (action == null) {
            return null;
        }
        return action;
    }

    /**
     * Only the product id field is related to this tidbit.
     * @return The number of product id fields
     */
    @Override
    public int getFieldsCount() {
        // An empty id still counts as one field; only null gives 0.
        return (productId == null) ? 0 : 1;
    }

    private String getCopyContents() {
        return productId;
    }


    @Override
    public String toString() {
        return "Product{"
                + "id='" + productId + '\''
                + '}';
    }
}
