/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.briberia.adapter.gsmservice.util;

class KxDiscoveryUtil$1 {}
