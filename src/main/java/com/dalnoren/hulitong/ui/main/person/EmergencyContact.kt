/*
 * Holds one emergency contact's name, relation and phone for display.
 */
package com.dalnoren.hulitong.ui.main.person

data class EmergencyContact(val name: String, val relation: String, val phone: String)
