package com.lanvovel.nf2sl.web.entity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The generic type NfiRestMessage&lt;contentType&gt;, for body writers that look at the type
 * argument.
 */
public class NfiRestMessageType implements ParameterizedType {

    private final Type contentType;

    public NfiRestMessageType(Type contentType) {
        this.contentType = contentType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[] {contentType};
    }

    @Override
    public Type getRawType() {
        return NfiRestMessage.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
