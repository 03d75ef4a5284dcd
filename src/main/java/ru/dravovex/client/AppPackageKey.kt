/*
 * Maps each app item to its package name, for use as an item key.
 */
package ru.dravovex.client

internal object AppPackageKey : (AppItem) -> Any {
    override fun invoke(item: AppItem): Any {
        return item.pkg
    }
}
