/*
 * Holds a person's profile fields, with medical history and allergies as lists.
 */
package com.dalnoren.hulitong.ui.main.person

data class PersonProfile(
    val filled: Boolean,
    val name: String,
    val age: String,
    val gender: String,
    val blood: String,
    val medical: List<String>,
    val allergies: List<String>
)
