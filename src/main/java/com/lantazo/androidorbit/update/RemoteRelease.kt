package com.lantazo.androidorbit.update

/** The latest release as the release server describes it; [url] is where its package is downloaded from. */
data class RemoteRelease(
    val versionCode: Int,
    val versionName: String,
    val fileName: String,
    val url: String
)
