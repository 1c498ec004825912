/*
 * Grants daily-report navigation when a normalized role, or else a normalized role label, appears
 * in a fixed allow-list.
 */
package com.ixvolix.cargo.core

import java.text.Normalizer
import java.util.Locale

fun hasDailyReportNavigationRole(role: String, roleLabel: String = ""): Boolean {
    // Lowercases, strips diacritics and collapses non-alphanumeric runs into single underscores.
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
        .replace(Regex("[^a-z0-9]+"), "_")
        .trim('_')

    // Entries are compared after normalization, so "Chef d'Entrepôt" becomes chef_d_entrepot and
    // matches.
    val canonicalRoles = setOf(
        "loading_agent",
        "agent_chargement",
        "agent_de_chargement",
        "container_manager",
        "warehouse_receiver",
        "china_receiver",
        "reception_agent",
        "agent_reception",
        "warehouse_manager",
        "kinshasa_warehouse",
        "chef_entrepot",
        "chef_d_entrepot",
        "admin",
        "administrator",
        "system_admin",
        "super_admin"
    )
    // A role match returns at once, so the label is checked only when the role is not listed.
    if (normalize(role) in canonicalRoles) return true
    // Narrower than the role list: manager and admin labels grant nothing here.
    val labels = setOf(
        "agent_chargement",
        "loading_agent",
        "agent_de_reception_entrepot",
        "warehouse_receiver",
        "warehouse_reception_agent"
    )
    return normalize(roleLabel) in labels
}
