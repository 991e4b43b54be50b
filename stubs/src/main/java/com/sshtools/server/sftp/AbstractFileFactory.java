// Stand-in for the server library's file factory type.
package com.sshtools.server.sftp;

public interface AbstractFileFactory {
}
