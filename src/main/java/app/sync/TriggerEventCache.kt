/*
 * Holds trigger event names, empty until a campaign sync replaces them.
 */
package app.sync

internal class TriggerEventCache {
  var triggerEvents: Set<String> = setOf()
}
