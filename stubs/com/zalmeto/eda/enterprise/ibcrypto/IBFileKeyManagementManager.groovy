/*
 * Replacement of the maker's platform class, which no registry serves: the key manager that
 * cx.SecurityHelper uses, reading the same key files as FileKeyManagementManager.
 */
package com.zalmeto.eda.enterprise.ibcrypto

import com.zalmeto.eda.runtime.common.crypto.FileKeyManagementManager

class IBFileKeyManagementManager extends FileKeyManagementManager {
}
