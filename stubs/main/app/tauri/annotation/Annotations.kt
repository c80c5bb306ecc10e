/* Stand-in for Tauri's Android plugin annotations (not served): only the two the app's plugin uses. */
package app.tauri.annotation

/** Marks a plugin class. */
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** Marks a method that the page can call. */
@Target(AnnotationTarget.FUNCTION)
annotation class Command
