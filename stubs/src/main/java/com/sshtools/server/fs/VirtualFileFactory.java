// Stand-in for the server library's virtual file system: it holds its mounts.
package com.sshtools.server.fs;

import com.sshtools.server.sftp.AbstractFileFactory;

import java.util.ArrayList;
import java.util.List;

public class VirtualFileFactory implements AbstractFileFactory {
	private final List<VirtualMountTemplate> mounts = new ArrayList<VirtualMountTemplate>();

	public VirtualFileFactory(VirtualMountTemplate home) { mounts.add(home); }
	public void addMountTemplate(VirtualMountTemplate mount) { mounts.add(mount); }
}
