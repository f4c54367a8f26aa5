// Stand-in for the IntelliJ Platform: passwords are kept in memory for the run.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import java.util.concurrent.ConcurrentHashMap

open class PasswordSafe {
    private val passwords = ConcurrentHashMap<String, String>()

    /**
     * A null user name and an empty one share the same key.
     */
    private fun key(attributes: CredentialAttributes) = attributes.serviceName + "\u0000" + attributes.userName.orEmpty()

    fun setPassword(attributes: CredentialAttributes, value: String?) {
        if (value == null) passwords.remove(key(attributes)) else passwords[key(attributes)] = value
    }

    fun getPassword(attributes: CredentialAttributes): String? = passwords[key(attributes)]

    companion object {
        @JvmStatic val instance: PasswordSafe = PasswordSafe()
    }
}
