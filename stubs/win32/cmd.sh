#!/bin/sh
# Stand-in for Windows' cmd.exe as WindowsUtils.runProcessAndGetOutput runs it: "cmd /C <program> <args...>".
# Runs the program (found on PATH, as win32/ holds the Windows programs' stand-ins); one argument that holds a
# whole command line is split at its spaces. dis-server.sh lays it out as win32/cmd on the server's PATH.
case "$1" in /C|/c) shift ;; esac
[ $# = 1 ] && { set -f; set -- $1; }
exec "$@"
