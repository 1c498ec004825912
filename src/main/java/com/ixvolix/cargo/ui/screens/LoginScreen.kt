package com.ixvolix.cargo.ui.screens

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.AmbCargoRepository
import com.ixvolix.cargo.core.ApiResult
import com.ixvolix.cargo.core.SessionStore
import com.ixvolix.cargo.ui.components.ErrorBlock
import com.ixvolix.cargo.ui.theme.AmbNavy
import com.ixvolix.cargo.ui.theme.AmbWhite
import kotlinx.coroutines.launch

private val deviceName: String get() = listOf(Build.MANUFACTURER, Build.MODEL).filterNot { it.isNullOrBlank() }.joinToString(" ").ifBlank { "Android" }

@Composable
private fun FormField(value: String, onChange: (String) -> Unit, label: Int, password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard)
    )
}

/** The common frame of login and registration: header, logo, fields, error, the submit button and links. */
@Composable
private fun AuthForm(
    title: Int,
    hint: Int,
    submit: Int,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    fields: @Composable () -> Unit,
    links: @Composable () -> Unit
) {
    Column(Modifier.fillMaxSize().background(AmbWhite).imePadding().verticalScroll(rememberScrollState())) {
        BackHeader(stringResource(title), stringResource(hint), onBack)
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Image(painterResource(R.drawable.amb_cargo_logo), stringResource(R.string.app_name), Modifier.size(120.dp, 62.dp))
            fields()
            if (error != null) ErrorBlock(error, Modifier.fillMaxWidth())
            Button(onClick = onSubmit, enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = AmbNavy)) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = AmbWhite, strokeWidth = 2.dp)
                else Text(stringResource(submit), fontWeight = FontWeight.Bold)
            }
            links()
        }
    }
}

@Composable
fun LoginScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
    onRegisterClick: () -> Unit,
    onTrackingClick: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val required = stringResource(R.string.required_login)
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AuthForm(R.string.welcome_back, R.string.login_hint, R.string.sign_in, busy, error, onBack, onSubmit = {
        if (username.isBlank() || password.isBlank()) {
            error = required
        } else scope.launch {
            busy = true
            error = null
            val result = repository.login(username.trim(), password, deviceName)
            busy = false
            if (result.isSuccess) onLoginSuccess() else error = result.error
        }
    }, fields = {
        FormField(username, { username = it }, R.string.email_or_username, keyboard = KeyboardType.Email)
        FormField(password, { password = it }, R.string.password, password = true)
    }, links = {
        TextButton(onClick = onRegisterClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.new_customer_register)) }
        TextButton(onClick = onTrackingClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.track_without_login)) }
    })
}

@Composable
fun RegisterScreen(
    session: SessionStore,
    repository: AmbCargoRepository,
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit,
    onLoginClick: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var fullName by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("") }
    var country by rememberSaveable { mutableStateOf("") }
    var language by rememberSaveable { mutableStateOf(session.language) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AuthForm(R.string.create_account_title, R.string.register_hint, R.string.create_account, busy, error, onBack, onSubmit = {
        val invalid = when {
            fullName.isBlank() || phone.isBlank() || password.isBlank() -> R.string.registration_required
            password.length < 8 -> R.string.password_min8
            password != confirm -> R.string.passwords_mismatch
            else -> null
        }
        if (invalid != null) {
            error = context.getString(invalid)
        } else scope.launch {
            busy = true
            error = null
            val result: ApiResult<*> = repository.registerCustomer(
                fullName.trim(), phone.trim(), email.trim(), password, address.trim(), city.trim(), country.trim(), language, deviceName
            )
            busy = false
            if (result.isSuccess) onRegisterSuccess() else error = result.error
        }
    }, fields = {
        FormField(fullName, { fullName = it }, R.string.full_name)
        FormField(phone, { phone = it }, R.string.phone, keyboard = KeyboardType.Phone)
        FormField(email, { email = it }, R.string.email, keyboard = KeyboardType.Email)
        FormField(password, { password = it }, R.string.password, password = true)
        FormField(confirm, { confirm = it }, R.string.confirm_password, password = true)
        FormField(address, { address = it }, R.string.address)
        FormField(city, { city = it }, R.string.city)
        FormField(country, { country = it }, R.string.country)
        Text(stringResource(R.string.preferred_language))
        LanguageChips(language) { language = it }
    }, links = {
        TextButton(onClick = onLoginClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.already_registered)) }
    })
}
