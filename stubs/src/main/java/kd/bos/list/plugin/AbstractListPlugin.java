/*
 * Stand-in for the host platform's AbstractListPlugin: a list plug-in, whose view is a ListView.
 */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
