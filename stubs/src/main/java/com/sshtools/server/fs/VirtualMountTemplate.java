// Stand-in for the server library's mount: a virtual path, the root it maps to and its file factory.
package com.sshtools.server.fs;

import com.sshtools.server.sftp.AbstractFileFactory;

public class VirtualMountTemplate {
	private final String mount, root;
	private final AbstractFileFactory fileFactory;

	public VirtualMountTemplate(String mount, String root, AbstractFileFactory fileFactory) {
		this.mount = mount; this.root = root; this.fileFactory = fileFactory;
	}
}
