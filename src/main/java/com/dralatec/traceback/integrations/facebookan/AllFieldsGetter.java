package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

/** Gives all fields of an object, its superclasses' included, to the search for the ad's link. */
final class AllFieldsGetter implements IntegrationUtils.FieldGetter {
    private final FacebookNativeIntegration owner;

    AllFieldsGetter(FacebookNativeIntegration owner) {
        this.owner = owner;
    }

    @Override
    public Field[] get(Object o) {
        return IntegrationUtils.getFields(o, true);
    }
}
