/*
 * Holds a module's key, which is found under data.key.
 */
package com.miviza.okmodule.data.model.GuestAdditionModule

data class AdditionalModuleResponse(val data: ModuleKey?)

data class ModuleKey(val key: String?)
