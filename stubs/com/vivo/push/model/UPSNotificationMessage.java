// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.vivo.push.model;

public class UPSNotificationMessage {
}
