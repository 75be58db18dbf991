/*
 * An empty class with no fields or methods.
 */
package com.altavo.screencast;

public class WiFiActivity {
}
