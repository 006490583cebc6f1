/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.briberia.adapter.gsmplugin.daq;

 class EmbeddedDAQPlugin$1 {

}
