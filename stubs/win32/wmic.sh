#!/bin/sh
# Stand-in for C:\Windows\system32\wbem\wmic.exe (see dis.standin.WindowsCommand); dis-server.sh lays it out
# under that name in win32/ of the working folder, which it puts on the server's PATH.
exec java -Xmx32m -XX:+UseSerialGC -XX:TieredStopAtLevel=1 -cp "$(dirname "$0")/../DisServer-1.0.jar" dis.standin.WindowsCommand wmic "$@"
