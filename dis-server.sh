#!/usr/bin/env bash
# Starts the DIS server in a working folder (default: ./work) that holds what it reads and writes:
# server.ini, config.conf, the Liquibase changelog, the JAAS login config, the key stores, the data.
# Missing files are laid out on the first start; later starts keep what is there. With DIS_CONFIGURE=1 the
# first start lays out no dis-server-login.config, so the server starts in configure-only mode (see README).
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=${DIS_WORK:-$here/work}
mkdir -p "$work" && work=$(cd "$work" && pwd)
[ -f "$here/target/DisServer-1.0.jar" ] || (cd "$here" && mvn -q -B -DskipTests package)
cp "$here/target/DisServer-1.0.jar" "$work/" && rm -rf "$work/lib" && cp -r "$here/target/lib" "$work/"
cd "$work"
for f in "$here"/src/main/dist/*; do
    n=$(basename "$f")
    [ -e "$n" ] || { [ -n "$DIS_CONFIGURE" ] && [ "$n" = dis-server-login.config ]; } || cp -r "$f" .
done
cp "$here/src/main/dist/dis.db.changelog.xml" .
host=$(hostname)
[ -f server.ini ] || cat > server.ini <<INI
[CONFIGURATION]
DIS_PRIMARY_SERVER = $host
DIS_SECONDARY_SERVER = $host
H2_DBCONNECTION_STRING = jdbc:h2:$work/data/h2/dis;LOCK_TIMEOUT=10000
H2_BACKUP_STORAGE = $work/data/backup
MQ_DBSTORAGE = $work/data/broker
USING_TORRENT = false
ENABLE_OS_CHECK = false
MAX_OPERATION_TIME_SEC = 21600
REST_PORT = ${DIS_REST_PORT:-8407}
SUMMARIZR_PORT = 8409
MAX_USER_LOG_RECORDS = 200000
INI
[ -f testkeystore.p12 ] || keytool -genkeypair -alias dis -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" \
    -storetype PKCS12 -keystore testkeystore.p12 -storepass dis-keystore -keypass dis-keystore >/dev/null
[ -f keystore.jceks ] || keytool -genseckey -alias HS256 -keyalg HmacSHA256 -keysize 256 -storetype JCEKS \
    -keystore keystore.jceks -storepass secret -keypass secret >/dev/null
[ -f key.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout key.pem -out cert.pem -days 3650 -subj "/CN=$host" 2>/dev/null
[ -f jmxremote.password ] || (umask 077 && echo "controlRole $(openssl rand -hex 12)" > jmxremote.password)
mkdir -p resources webroot/summarizr summarizr
# Stand-ins of the Windows side (stubs/win32, README "Stand-ins"): wmiwrapper.exe, which the server starts itself,
# the programs wmic.exe, sc.exe and cmd on its PATH, and the JNA libraries secur32 and crypt32, built here.
cp "$here/stubs/win32/wmiwrapper.sh" 'wmiproxy\build\wmiwrapper.exe' && mkdir -p win32 native
cp "$here/stubs/win32/wmic.sh" 'win32/C:\Windows\system32\wbem\wmic.exe' && cp "$here/stubs/win32/cmd.sh" win32/cmd
cp "$here/stubs/win32/sc.sh" 'win32/C:\Windows\system32\sc.exe' && export PATH="$work/win32:$PATH"
[ native/libsecur32.so -nt "$here/stubs/win32/win32.c" ] || { gcc -shared -fPIC -o native/libsecur32.so "$here/stubs/win32/win32.c" \
    && cp native/libsecur32.so native/libSecur32.so && cp native/libsecur32.so native/libCrypt32.so; }
DIS_JAVA_OPTS="-Djna.library.path=$work/native $DIS_JAVA_OPTS"
# JMX (the MXBean com.cyvivio.dis:type=DisServer,name=Configuration) on localhost:10980 (DIS_JMX_PORT), user
# controlRole with the password in jmxremote.password; DIS_JMX_PORT= (empty) leaves it closed.
jmx=${DIS_JMX_PORT-10980}
[ -z "$jmx" ] || DIS_JAVA_OPTS="-Dcom.sun.management.jmxremote.port=$jmx -Dcom.sun.management.jmxremote.rmi.port=$jmx \
    -Dcom.sun.management.jmxremote.host=localhost -Djava.rmi.server.hostname=localhost -Dcom.sun.management.jmxremote.ssl=false \
    -Dcom.sun.management.jmxremote.password.file=jmxremote.password -Dcom.sun.management.jmxremote.password.toHashes=false $DIS_JAVA_OPTS"
# Does the service manager's part: restartDisServer (after a saved configuration) ends the server with
# Runtime.halt(1), and the server is started again. A failed database start ends it with System.exit(1) too, but
# before the line "has started" reaches the log; then, as on any other end, the script ends with the server's code.
logs=c:/ProgramData/Cyvivio.DIS/Logs
pid=
trap '[ -z "$pid" ] || { kill "$pid" 2>/dev/null; wait "$pid"; }; exit 143' TERM INT HUP
while :; do
    seen=$(cat "$logs"/*.log 2>/dev/null | wc -c)
    # the S3 client built on each saved configuration does not ask the EC2 metadata address for its region
    java -Dcom.amazonaws.sdk.disableEc2Metadata=true $DIS_JAVA_OPTS -jar DisServer-1.0.jar "$@" &
    pid=$!
    rc=0; wait "$pid" || rc=$?
    [ "$rc" = 1 ] && cat "$logs"/*.log 2>/dev/null | tail -c +$((seen + 1)) | grep -q "has started" || exit "$rc"
    echo "dis-server.sh: the server ended with Runtime.halt(1) to restart; starting it again"
done
