/*
 * Contract that each tab entry provides: layout, active/inactive icons, fragment class, enum
 * value.
 */
package ca.dalvenia.teleporte.tabs;

public interface Tab {

  int getLayoutResId();

  int getIconResId();

  int getIconInactiveResId();

  Class getTabClass();

  Enum getEnumValue();
}
