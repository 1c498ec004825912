/*
 * Persists the session's API base, token, language and signed-in user in private SharedPreferences
 * and answers role-title and permission questions from that stored user. The user lives as one
 * JSON string that is re-parsed on every read of user, so displayTitle, can and
 * canUseContainerStatus each read preferences afresh. The API base passes through sanitizeApiBase
 * at construction, on each read and on each write. Text is resolved in the stored language rather
 * than the device locale. clear wipes everything except the API base and language.
 */
package com.ixvolix.cargo.core

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import com.ixvolix.cargo.R
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
  internal val appContext = context.applicationContext
  private val prefs = context.getSharedPreferences("amb_cargo_session", Context.MODE_PRIVATE)

  /**
   * Rewrites a stored base that sanitizes differently, so the preference already holds the
   * sanitized value before anything reads it.
   */
  init {
    val current = prefs.getString("api_base", null)
    val safe = sanitizeApiBase(current)
    if (current != safe) prefs.edit().putString("api_base", safe).apply()
  }

  var apiBase: String
    get() {
      // The getter sanitizes again and writes back any change, so a caller never receives an
      // unsanitized base.
      val current = prefs.getString("api_base", null)
      val safe = sanitizeApiBase(current)
      if (current != safe) prefs.edit().putString("api_base", safe).apply()
      return safe
    }
    set(value) = prefs.edit().putString("api_base", sanitizeApiBase(value)).apply()

  var token: String?
    get() = prefs.getString("token", null)
    set(value) = prefs.edit().putString("token", value).apply()

  var language: String
    get() = prefs.getString("language", "en") ?: "en"
    set(value) = prefs.edit().putString("language", value).apply()

  /**
   * Builds a copy of the app configuration with the stored language (blank falls back to "en") and
   * resolves the string through a context created for it on each call.
   */
  fun text(id: Int, vararg args: Any): String {
    val config = Configuration(appContext.resources.configuration)
    config.setLocale(Locale.forLanguageTag(language.ifBlank { "en" }))
    val localized = appContext.createConfigurationContext(config).resources
    return if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
  }

  var user: AmbUser?
    get() {
      // A missing key yields null, and runCatching turns malformed JSON into null as well, so a
      // corrupt entry reads as no user.
      val raw = prefs.getString("user", null) ?: return null
      return runCatching {
        val json = JSONObject(raw)
        AmbUser(
          id = json.optInt("id"),
          name = json.optString("name"),
          email = json.optString("email"),
          role = json.optString("role"),
          roleLabel = json.optString("role_label"),
          jobTitle = json.optString("job_title"),
          agencyId = json.optInt("agency_id"),
          operationalArea = json.optString("operational_area", "office"),
          branchScope = json.optString("branch_scope", "assigned"),
          platforms = json.optJSONArray("platforms")?.strings()?.toSet().orEmpty(),
          permissions = json.optJSONArray("permissions")?.strings()?.toSet().orEmpty(),
          accountType = json.optString("account_type"),
          profilePhotoUrl = json.optString("profile_photo_url"),
          displayTitle = json.optString("display_title"),
          customerNo = json.optString("customer_no")
        )
      }.getOrNull()
    }
    set(value) {
      // Assigning null removes the key; otherwise the same keys the getter reads are written, with
      // the platform and permission sets stored as JSON arrays.
      if (value == null) prefs.edit().remove("user").apply()
      else prefs.edit().putString(
        "user",
        JSONObject().put("id", value.id).put("name", value.name).put("email", value.email)
          .put("role", value.role).put("role_label", value.roleLabel).put("job_title", value.jobTitle)
          .put("agency_id", value.agencyId).put("operational_area", value.operationalArea).put("branch_scope", value.branchScope)
          .put("platforms", JSONArray(value.platforms.toList()))
          .put("permissions", JSONArray(value.permissions.toList())).put("account_type", value.accountType)
          .put("profile_photo_url", value.profilePhotoUrl).put("display_title", value.displayTitle)
          .put("customer_no", value.customerNo).toString()
      ).apply()
    }

  /**
   * Returns "" when no user is stored. The four title fields are merged into one lowercase string
   * so that a keyword in any of them can choose the label.
   */
  fun displayTitle(): String {
    val user = user ?: return ""
    val source = listOf(user.role, user.roleLabel, user.jobTitle, user.displayTitle)
      .joinToString(" ").lowercase().replace('’', '\'')
    // Runs of characters outside a-z, 0-9 and the à–ÿ range become single spaces, so "Chef
    // d’Entrepôt" becomes "chef d entrepôt" and matches the warehouse-chief branch.
    val normalized = Regex("[^a-z0-9à-ÿ]+").replace(source, " ").trim()
    // The first matching branch wins, so "principal manager" gets the principal-manager label
    // before the generic manager check further down.
    return when {
      listOf("system admin", "super admin", "administrator", "admin").any { normalized.contains(it) } -> text(R.string.role_admin)
      normalized.contains("gerante principale") || normalized.contains("gérante principale") || normalized.contains("principal manager") -> text(R.string.role_principal_manager)
      normalized.contains("chef d entrepot") || normalized.contains("chef d entrepôt") || normalized.contains("warehouse chief") -> text(R.string.role_warehouse_chief)
      normalized.contains("facturation") || normalized.contains("billing") -> text(R.string.role_billing)
      normalized.contains("agent chargement") || normalized.contains("loading agent") -> text(R.string.role_loading_agent)
      normalized.contains("agent entrepot") || normalized.contains("agent entrepôt") || normalized.contains("warehouse agent") -> text(R.string.role_warehouse_agent)
      normalized.contains("directeur general") || normalized.contains("directeur général") || normalized.contains("general director") -> text(R.string.role_general_director)
      normalized.contains("cbm agent") || normalized.contains("agent cbm") -> text(R.string.role_cbm_agent)
      normalized.contains("receptionniste") || normalized.contains("receptionist") || normalized.contains("réception") -> text(R.string.role_reception)
      normalized.contains("superviseur") || normalized.contains("supervisor") -> text(R.string.role_supervisor)
      normalized.contains("client") || normalized.contains("customer") -> text(R.string.role_customer)
      normalized.contains("manager") -> text(R.string.role_manager)
      else -> user.displayTitle.ifBlank { user.jobTitle }.ifBlank { user.roleLabel }.ifBlank {
        user.role.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
      }
    }
  }

  /**
   * The operational-area denial runs first, so even an admin role or "*" cannot grant a permission
   * that the area forbids.
   */
  fun can(permission: String): Boolean {
    val user = user ?: return false
    if (deniedByOperationalArea(user, permission)) return false
    if (user.role in setOf("system_admin", "super_admin", "admin", "administrator") || "*" in user.permissions) return true
    if (permission in user.permissions) return true
    // A permission with no dot uses the whole string as its group.
    val group = permission.substringBefore('.')
    if ("$group.manage" in user.permissions) return true
    // For "items.add", the group is "items", so a user holding only "shipments.manage" is allowed.
    val legacyParent = mapOf(
      "items" to "shipments.manage",
      "sender_receiver" to "shipments.manage",
      "quotes" to "shipments.manage",
      "manifest" to "invoices.manage",
      "tracking" to "containers.manage"
    )[group]
    return legacyParent?.let { it in user.permissions } ?: false
  }

  /**
   * An office user always gets false, because can denies "containers.status" for the office area.
   * A branch scope of "all" skips the per-area status lists, and an unknown area allows no status.
   */
  fun canUseContainerStatus(status: String): Boolean {
    val user = user ?: return false
    if (!can("containers.status")) return false
    if (user.branchScope == "all") return true
    return when (user.operationalArea) {
      "origin" -> status in setOf("open", "full", "closed", "departed", "in_transit")
      "destination" -> status in setOf("arrived", "unloaded", "delivered")
      else -> false
    }
  }

  /**
   * An operational area not listed here denies nothing.
   */
  private fun deniedByOperationalArea(user: AmbUser, permission: String): Boolean {
    return when (user.operationalArea) {
      "office" -> permission in setOf("containers.status", "storage.manage", "delivery.manage", "delivery.override_missing", "delivery.direct_handover")
      "origin" -> permission.startsWith("storage.") || permission.startsWith("delivery.")
      "destination" -> permission in setOf(
        "shipments.manage", "shipments.create", "shipments.edit", "shipments.delete",
        "items.manage", "items.add", "items.delete", "labels.print",
        "containers.manage", "containers.create", "containers.edit",
        "pricing.manage", "quotes.manage"
      )
      else -> false
    }
  }

  /**
   * The API base and language are read before the wipe and written back after it, so logging out
   * keeps the server choice and the interface language.
   */
  fun clear() {
    val savedBase = apiBase
    val savedLanguage = language
    prefs.edit().clear().apply()
    apiBase = savedBase
    language = savedLanguage
  }

  companion object {
    const val PRODUCTION_API_BASE = "https://freight-portal.example/api/v1/"

    fun normalizeBase(value: String): String {
      val clean = value.trim()
      if (clean.isBlank()) return ""
      return if (clean.endsWith("/")) clean else "$clean/"
    }

    // Only the emulator host may override the production base; anything else falls back to it.
    fun sanitizeApiBase(value: String?): String {
      // Null or blank input normalizes to "", which fails the prefix check and yields the
      // production base.
      val normalized = normalizeBase(value.orEmpty())
      if (normalized.startsWith("http://10.0.2.2")) return normalized
      return PRODUCTION_API_BASE
    }
  }
}
