// Stand-in for the server library's VFS file factory.
package com.sshtools.server.fs;

import com.sshtools.server.sftp.AbstractFileFactory;

public class VFSFileFactory implements AbstractFileFactory {
}
