// Stand-in for the application framework's action menu type.
package com.sshtools.appframework.api.ui;

public class ActionMenu {
}
