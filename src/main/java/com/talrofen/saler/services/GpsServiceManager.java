/*
 * Empty interface through which the bound service is handed to clients.
 */
package com.talrofen.saler.services;

public interface GpsServiceManager {
}
