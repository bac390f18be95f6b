/*
 * Decides which JavaScript bundle the React shelf runs and downloads it when needed. update weighs
 * the current bundle version against an optional version spec, the version packaged in the APK and
 * the last downloaded version in ShelfStatus, then runs the update handler at once or from the
 * download callbacks. getJSBundleFile then picks the downloaded file for the current version, else
 * the packaged asset.
 */
package com.zenvalin.react;

import android.util.Log;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.models.ShelfStatus;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactRemoteBundleLoader {

	private Runnable mUpdateHandler;

	ReactRemoteBundleLoader(Runnable updateHandler) {
		mUpdateHandler = updateHandler;
	}


	/**
	 * Example: spec ^1.2.0, current 1.3.0, packaged 1.2.0, no file: the spec matches, 1.3.0
	 * differs from the packaged version, so the bundle is downloaded and the shelf starts from
	 * onDownloadComplete.
	 */
	public void update() {

		String currentVersion = getBundleVersion();
		String currentVersionSpec = getBundleSpecVersion();
		String defaultApkVersion = getBundleDefaultVersion();
		ShelfStatus shelfStatus = ApplicationManager.getInstance().getShelfStatus();
		shelfStatus.load();
		String cachedVersion = shelfStatus.getShelfLastUpdate();
		// The file name embeds the current version, so this is true only when this exact version
		// was downloaded.
		boolean isReady = getBundleFile().exists();


		// With a spec, a matching version without a file comes from the APK or a download;
		// anything else runs with what is available.
		if (currentVersionSpec.length() > 0) {
			// spec is set, follow it

			if (checkBundleVersion(currentVersion) && !isReady) {

				if (currentVersion.equals(defaultApkVersion)) {
					// run ReactShelf with the default bundled version
					mUpdateHandler.run();
				} else {
					// download React Bundle File
					download();
				}

			} else {
				// run ReactShelf if React Bundle File exists or Spec is breaked
				if (isReady && !checkBundleVersion(currentVersion)) {
					// delete cache File if version spec is breaked
					if (!getBundleFile().delete()) {
						Log.e("ReactRemoteBundleLoader", "Failed delete cache App Bundle File");
					}
					// Clearing the stored last update means no downloaded version counts as
					// current.
					shelfStatus.setShelfLastUpdate("");
					shelfStatus.save();
				}
				// Runs the shelf with the existing file, or after a deletion with the packaged
				// asset.
				mUpdateHandler.run();
			}

		} else if (isReady && currentVersion.equals(cachedVersion)) {
			// cached bundle has the current version, run react shelf
			mUpdateHandler.run();
		} else if (checkBundleVersion(currentVersion)) {

			// Reached without a spec, where checkBundleVersion accepts any version, so a version
			// other than the packaged one is downloaded.
			if (currentVersion.equals(defaultApkVersion)) {
				// default bundled version is the current version
				mUpdateHandler.run();
			} else {
				// download required bundleVersion
				download();
			}

		} else {
			// run shelf with the available bundle
			mUpdateHandler.run();
		}
	}



	/**
	 * Branches are tried in the order >, <, ~, x, ^, so a spec holding several of these characters
	 * takes the first that matches.
	 */
	private Boolean checkBundleVersion(String nativeVersion) {

		JSONObject nativeVersionObj = getVersionFromString(nativeVersion);
		int nMajor = 0, nMinor = 0, nPatch = 0;
		try {
			nMajor = nativeVersionObj.getInt("major");
			nMinor = nativeVersionObj.getInt("minor");
			nPatch = nativeVersionObj.getInt("patch");
		} catch (JSONException e) {
			e.printStackTrace();
		}


		String specString = Bundle.getInstance().getAppBundleSpec();
		if (specString.length() > 0) {

			// >
			if (specString.contains(">")) {
				// For >=1.2.0 both signs are stripped and an exact text match passes; otherwise
				// the version must be strictly greater, e.g. >1.2.3 accepts 1.3.0 and rejects
				// 1.1.9.
				String version = specString.replace(">", "");
				if (version.contains("=")) {
					version = version.replace("=", "");
					if (version.equals(nativeVersion)) {
						return true;
					}
				}
				JSONObject specObj = getVersionFromString(version);
				int specMajor = 0, specMinor = 0, specPatch = 0;
				try {
					specMajor = specObj.getInt("major");
					specMinor = specObj.getInt("minor");
					specPatch = specObj.getInt("patch");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (nMajor > specMajor) {
					return true;
				} else if ((nMajor >= specMajor) && (nMinor > specMinor)) {
					return true;
				} else if ((nMajor >= specMajor) && (nMinor >= specMinor) && (nPatch > specPatch)) {
					return true;
				} else {
					return false;
				}
			}

			// <
			else if (specString.contains("<")) {
				// Mirror of the > branch: <2.0.0 accepts 1.9.9 because major 1 < 2.
				String version = specString.replace("<", "");
				if (version.contains("=")) {
					version = version.replace("=", "");
					if (version.equals(nativeVersion)) {
						return true;
					}
				}
				JSONObject specObj = getVersionFromString(version);
				int specMajor = 0, specMinor = 0, specPatch = 0;
				try {
					specMajor = specObj.getInt("major");
					specMinor = specObj.getInt("minor");
					specPatch = specObj.getInt("patch");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (nMajor < specMajor) {
					return true;
				} else if ((nMajor <= specMajor) && (nMinor < specMinor)) {
					return true;
				} else if ((nMajor <= specMajor) && (nMinor <= specMinor) && (nPatch < specPatch)) {
					return true;
				} else {
					return false;
				}
			}

			// ~
			else if (specString.contains("~")) {
				// Matches on major and minor only: ~1.2.5 accepts 1.2.0 and 1.2.9 but not 1.3.0.
				JSONObject specObj = getVersionFromString(specString.replace("~", ""));
				int specMajor = 0, specMinor = 0;
				try {
					specMajor = specObj.getInt("major");
					specMinor = specObj.getInt("minor");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// check Major & Minor, ignore Patch
				if (nMajor == specMajor && nMinor == specMinor) {
					return true;
				} else {
					return false;
				}
			}

			// x
			else if (specString.contains("x")) {

				// Each x becomes -1 so it parses as a number and acts as a wildcard: 1.x.x becomes
				// 1.-1.-1 and matches any major 1.
				JSONObject specObj = getVersionFromString(specString.replace("x", "-1"));
				int specMajor = 0, specMinor = 0, specPatch = 0;
				try {
					specMajor = specObj.getInt("major");
					specMinor = specObj.getInt("minor");
					specPatch = specObj.getInt("patch");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (specMinor == -1) {
					if (specPatch == -1) {
						// 1.x.x
						return nMajor == specMajor;
					} else {
						// 1.x.2
						return nMajor == specMajor && nPatch == specPatch;
					}
				} else {
					// With minor fixed and patch wild, like 1.2.x, major and minor must match;
					// with neither wild the spec never matches.
					if (specPatch == -1) {
						// 1.2.x
						return nMajor == specMajor && nMinor == specMinor;
					} else {
						// no wildcard in minor or patch
						return false;
					}
				}
			}

			// ^
			else if (specString.contains("^")) {

				// An exact text match passes before the caret rules apply.
				String version = specString.replace("^", "");
				if (version.equals(nativeVersion)) {
					return true;
				}
				JSONObject specObj = getVersionFromString(version);
				int specMajor = 0, specMinor = 0, specPatch = 0;
				try {
					specMajor = specObj.getInt("major");
					specMinor = specObj.getInt("minor");
					specPatch = specObj.getInt("patch");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A nonzero major must stay equal and the version must be above the spec: ^1.2.3
				// accepts 1.2.4 and 1.5.0, rejects 2.0.0 and 1.2.2.
				if (specMajor != 0) {
					if (nMajor > specMajor) {
						return false;
					} else if ((nMajor == specMajor) && (nMinor > specMinor)) {
						return true;
					} else if ((nMajor == specMajor) && (nMinor >= specMinor) && (nPatch > specPatch)) {
						return true;
					} else {
						return false;
					}
				} else if (specMinor != 0) {
					// With major 0, only higher patches in the same minor pass: ^0.2.3 accepts
					// 0.2.5 and rejects 0.3.0.
					if (nMinor > specMinor) {
						return false;
					} else if ((nMajor == specMajor) && (nMinor == specMinor) && (nPatch > specPatch)) {
						return true;
					} else {
						return false;
					}
				} else {
					// ^0.0.1
					return nMajor == specMajor && nMinor == specMinor && nPatch == specPatch;
				}
			}

			// without modification
			else {
				if (specString.equals(nativeVersion)) {
					return true;
				} else {
					return false;
				}
			}

		} else {
			// An empty spec accepts every version.
			return true;
		}
	}


	/**
	 * Missing parts stay 0 (1.2 gives 1.2.0), parts after the third are ignored, and a non-numeric
	 * part makes Integer.valueOf throw NumberFormatException.
	 */
	private JSONObject getVersionFromString(String version) {
		String[] parts = version.split("\\.");
		int major = 0;
		int minor = 0;
		int patch = 0;
		for (int i = 0; i < parts.length; i++) {
			switch (i) {
				case 0:
					major = Integer.valueOf(parts[i]);
					break;
				case 1:
					minor = Integer.valueOf(parts[i]);
					break;
				case 2:
					patch = Integer.valueOf(parts[i]);
					break;
				default:
					break;
			}
		}
		JSONObject specObj = new JSONObject();
		try {
			specObj.put("major", major);
			specObj.put("minor", minor);
			specObj.put("patch", patch);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return specObj;
	}


	private void download() {
		// On success the version is stored as the last update before the shelf starts; on error
		// the shelf starts anyway with whatever getJSBundleFile finds.
		NetworkManager.getInstance().downloadFileWithUrl(
				getBundleUrl(),
				getReactBundleFilename(),
				null,
				new NetworkManager.DownloadManagerCallback() {
					@Override
					public void onDownloadComplete(String downloadID) {
						ShelfStatus shelfStatus = ApplicationManager.getInstance().getShelfStatus();
						shelfStatus.setShelfLastUpdate(getBundleVersion());
						shelfStatus.save();
						// run react shelf
						mUpdateHandler.run();
					}

					@Override
					public void onDownloadProgress(int progress, long downloadedBytes, long totalBytes) {}

					@Override
					public void onDownloadError(Throwable error) {
						// run react shelf event on error
						mUpdateHandler.run();
					}
		});
	}


	private String getBundleVersion() {
		return Bundle.getInstance().getAppBundleVersion();
	}


	private String getBundleSpecVersion() {
		return Bundle.getInstance().getAppBundleSpec();
	}


	private String getBundleDefaultVersion() {
		return Bundle.getInstance().getAppBundleDefaultVersion();
	}


	private String getBundleUrl() {
		return Settings.getInstance().getReactBundleUrl() + getReactBundleFilename();
	}


	private String getReactBundleFilename() {
		// Embedding the version gives each version its own name, used both for the remote file
		// appended to the base URL and for the local file.
		return String.format("zenvalin.%s.android.bundle", getBundleVersion());
	}


	private File getBundleFile() {
		// bundle file in the app's private files directory
		return ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(getReactBundleFilename());
	}


	public String getJSBundleFile() {
		File bundle = getBundleFile();

		// use local files or fallback default resource
		return (bundle.exists()) ? bundle.getPath() : "assets://zenvalin.android.bundle";
	}


	public void removeJSBundleFile() {
		// delete file copy if exist
		File fileCopy = getBundleFile();
		// Only the current version's file is removed, after which getJSBundleFile falls back to
		// the asset.
		if (fileCopy.exists()) {
			fileCopy.delete();
		}
	}


}
