#!/bin/sh
# Stand-in for wmiwrapper.exe (the local WMI install service on localhost:3333); see dis.standin.WmiWrapper.
# dis-server.sh lays it out as the file "wmiproxy\build\wmiwrapper.exe" of the working folder, where
# DisServerImpl.startWmiWrapper finds and starts it. Its log is wmiwrapper.log of the working folder.
here=$(cd "$(dirname "$0")" && pwd)
exec java -Xmx96m -XX:+UseSerialGC -cp "$here/DisServer-1.0.jar" dis.standin.WmiWrapper >>"$here/wmiwrapper.log" 2>&1
