/*
 * Holds the version rules: an update is offered only for a strictly higher remote code, and an
 * archive must match a positive metadata code exactly.
 */
package com.renteza.cmehelper.mobile;

final class UpdatePolicy {
    private UpdatePolicy() {
    }

    static boolean shouldOffer(int installedVersionCode, int remoteVersionCode) {
        return remoteVersionCode > installedVersionCode;
    }

    static boolean archiveVersionMatches(long archiveVersionCode, int metadataVersionCode) {
        return archiveVersionCode == metadataVersionCode && metadataVersionCode > 0;
    }
}
