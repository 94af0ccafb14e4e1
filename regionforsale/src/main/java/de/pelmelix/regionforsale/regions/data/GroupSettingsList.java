package de.pelmelix.regionforsale.regions.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The group settings of one region, parent-region, world or of the global defaults.
 */
public class GroupSettingsList implements Iterable<GroupSettings> {
	
	private ArrayList<GroupSettings> groupSettings = new ArrayList<GroupSettings>();
	
	/**
	 * Returns the settings of the given group. Group names are matched ignoring case. A group
	 * that has no settings yet gets an empty entry, so the result is never null.
	 */
	public GroupSettings get(String groupName) {
		
		for (GroupSettings settings : groupSettings) {
			if (settings.getGroupName().equalsIgnoreCase(groupName)) {
				return settings;
			}
		}
		
		GroupSettings newSettings = new GroupSettings(groupName);
		groupSettings.add(newSettings);
		
		return newSettings;
		
	}
	
	@Override
	public Iterator<GroupSettings> iterator() {
		return groupSettings.iterator();
	}
	
}
