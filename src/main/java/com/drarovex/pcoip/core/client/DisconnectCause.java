package com.drarovex.pcoip.core.client;

/**
 * The cause of the disconnection.
 */
public enum DisconnectCause {
    /**
     * No disconnect cause, also used for unknown cause IDs
     */
    NONE(0x000),
    /**
     * Broker-related errors
     */
    HOST_BROKER_INTERNAL_SERVER_FAILURE(0x100),
    /**
     * The high hex digit groups the causes: 0x1xx broker, 0x2xx host driver, 0x3xx user or admin
     * triggered on the device, 0x4xx device internal, 0x5xx certificate and host resolution.
     */
    HOST_BROKER_GENERIC(0x101),
    HOST_BROKER_SESSION_EXPIRY_TIMEOUT(0x102),
    HOST_BROKER_MANUAL_USER_LOGOUT(0x103),
    HOST_BROKER_MANUAL_ADMIN_DISCONNECT(0x104),
    HOST_BROKER_RECONNECT(0x105),
    /**
     * Host driver-related errors
     */
    HOST_DRIVER_MANUAL_USER_DISCONNECT(0x200),
    HOST_DRIVER_INCOMPATIBLE_DRIVER_VERSION(0x201),
    /**
     * Client (device) - triggered disconnection
     */
    DEVICE_OSD_MANUAL_USER_DISCONNECT(0x300),
    DEVICE_GPIO_MANUAL_USER_DISCONNECT(0x301),
    DEVICE_WEB_MANUAL_ADMIN_DISCONNECT(0x302),
    DEVICE_BROKER_DISCONNECT(0x303),
    DEVICE_PWR_SLEEP_DISCONNECT(0x304),
    DEVICE_SCARD_MANUAL_USER_DISCONNECT(0x305),
    DEVICE_ONESIGN_USER_DISCONNECT(0x306),
    /**
     * Client (device) - internal error
     */
    DEVICE_INTERNAL_SSIG_KEEPALIVE_FAILURE(0x400),
    DEVICE_INTERNAL_MEDIA_OPEN_TIMEOUT(0x401),
    DEVICE_INTERNAL_PCOIP_OPEN_TIMEOUT(0x402),
    DEVICE_INTERNAL_PCOIP_LOST(0x403),
    DEVICE_INTERNAL_INCOMPATIBLE_VIDEO_DRIVER_VERSION(0x404),
    DEVICE_INTERNAL_ENCRYPTION_MISMATCH(0x405),
    DEVICE_INTERNAL_SSIG_NEGOTIATION_COMPLETE(0x406),
    DEVICE_INTERNAL_SSIG_CLOSED_AES_DISABLED(0x407),
    DEVICE_INTERNAL_SSIG_XML_INVALID_XML_SENT(0x408),
    DEVICE_INTERNAL_SSIG_XML_REJECT_TO_SERVER(0x409),
    DEVICE_INTERNAL_SSIG_XML_INVALID_HELLO(0x40a),
    DEVICE_INTERNAL_SSIG_XML_INVALID_VERSION(0x40b),
    DEVICE_INTERNAL_SSIG_XML_RECEIVED_FAIL(0x40c),
    DEVICE_INTERNAL_SSIG_XML_TOO_MANY_REJECTS(0x40d),
    /**
     * Client (device) - invalid certificate errors
     */
    DEVICE_CERTIFICATE_REJECTED_INVALID(0x500),
    DEVICE_CERTIFICATE_REJECTED_LEGACY(0x501),
    DEVICE_CERTIFICATE_TOO_WEAK(0x502),
    /**
     * This is returned when the host was specified as hostname, not
     * IP address, and it could not be resolved.
     */
    DEVICE_HOSTNAME_NOT_RESOLVABLE(0x503);

    private final int causeId;

    private DisconnectCause(int causeId) {
        this.causeId = causeId;
    }

    /**
     * Get the cause ID.
     *
     * @return The cause ID.
     */
    public int getCauseId() {
        return causeId;
    }

    @Override
    public String toString() {
        // The ID is printed in hex without a prefix, for example "DEVICE_INTERNAL_PCOIP_LOST
        // (403)".
        return super.toString() + " (" + Integer.toHexString(causeId) + ")";
    }

    /**
     * Check if this disconnect cause is logical - i.e. it is triggered/requested by a user/admin
     * @return true if this disconnect is requested by user/admin
     */
    public boolean isManual() {
        // Only these two causes count as manual. Other user and admin disconnects, such as admin
        // disconnect or the GPIO and smart card user disconnects, return false.
        return (causeId == HOST_BROKER_MANUAL_USER_LOGOUT.causeId) ||
                (causeId == DEVICE_OSD_MANUAL_USER_DISCONNECT.causeId);
    }

    /**
     * Does a linear search over all constants. Unknown IDs map to NONE instead of throwing, so new
     * native causes never break the caller.
     */
    public static DisconnectCause getValue(int causeId) {
        for (DisconnectCause cause : values()) {
            if (cause.causeId == causeId) return cause;
        }

        return NONE;
    }
}
