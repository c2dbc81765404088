/*
 * Field checker for IntegrationUtils.getObjectField that stops the reflective search at the first
 * field holding a Uri.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;

import com.dralatec.traceback.IntegrationUtils;

/** Accepts a field holding a {@link Uri}. */
final class UriTypeMatcher implements IntegrationUtils.ObjectFieldChecker {
    private final FacebookNativeIntegration owner;

    UriTypeMatcher(FacebookNativeIntegration owner) {
        this.owner = owner;
    }

    @Override
    public boolean check(IntegrationUtils.ObjectField field) {
        // The type must equal Uri exactly, so a field declared as Object that holds a Uri is
        // rejected. A null Uri field is also rejected, which lets the search go on.
        return field.getField().getType().equals(Uri.class) && field.getValue() != null;
    }
}
