package com.drarovex.rubato.client.insession;

import com.drarovex.pcoip.vchan.plugins.ClipboardData;
import com.drarovex.pcoip.vchan.plugins.ClipboardListener;
import com.drarovex.pcoip.vchan.plugins.KeyboardStatusListener;
import com.drarovex.pcoip.vchan.plugins.PcoipVchanPluginsUtility;

import java.io.File;

//A class for utility functions related to vchan plugins.
public class RubatoVchanUtility {
	/**
	 * One plugin utility carries both keyboard status and clipboard traffic.
	 */
	private final PcoipVchanPluginsUtility thePcoipPluginsUtility;
	
	public RubatoVchanUtility (KeyboardStatusListener keyboardListener, 
			ClipboardListener clipboardListener) {
		thePcoipPluginsUtility = new PcoipVchanPluginsUtility (keyboardListener, clipboardListener);
	}

	public void sendClipboardData (ClipboardData data) {
		thePcoipPluginsUtility.sendClipboardData(data);
	}
	
	// Utility function to only filter plugins named as libxxx_plugin.so
	// Not meant to literally find all plugins.
	public static String getPluginsList(String folderName){
		File libFolder = new File(folderName);
		StringBuilder pluginList = new StringBuilder();

		// Each match is followed by ':', so "libx_plugin.so" and "liby_vchan.so" give
		// "libx_plugin.so:liby_vchan.so:". No match gives an empty string.
		for (String fileName : libFolder.list()) {
			// Regex: starts with 'lib', includes 'plugin' or 'vchan', 
			// 			ends with '.so' but does not include 'vchan.plugins' immediately before.
			if (fileName.matches("^lib.*(plugin|vchan).*(?<!vchan\\.plugins)\\.so$")) {
				pluginList.append(fileName).append(":");
			}
		}

		return pluginList.toString();
	}
}
