/*
 * A package-private class with no members.
 */
package com.altavo.core;

class PMSyncEventMonitor
{
}
