/*
 * Declares an empty package-private class with no members.
 */
package com.briberia.adapter.vroom.config;

class ConfigurationFacadeImpl$1 { }
