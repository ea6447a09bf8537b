/*
 * Replacement of the maker's platform class, which no registry serves: one Transact
 * characteristic with its id, description and value, all held as text.
 */
package com.zalmeto.eda.enterprise.transact.ws

class Characteristic {
    String trsCritId
    String length
    String format
    String name
    String type
    String mapping
    String value
}
