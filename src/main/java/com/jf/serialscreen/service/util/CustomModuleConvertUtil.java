/*
 * An empty class with no members, so it adds no behaviour.
 */
package com.jf.serialscreen.service.util;

public class CustomModuleConvertUtil {

}
