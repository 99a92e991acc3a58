package com.jf.serialscreen.core.util;

import org.springframework.beans.BeanUtils;

public class BeanMapper {

    /**
     * Copies the same-named properties of source into a new instance of the given class.
     */
    public static <T> T map(Object source, Class<T> destinationClass) {
        T destination = BeanUtils.instantiateClass(destinationClass);
        BeanUtils.copyProperties(source, destination);
        return destination;
    }
}
