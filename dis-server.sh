#!/usr/bin/env bash
# Starts the DIS server in a working folder (default: ./work) that holds what it reads and writes:
# server.ini, config.conf, the Liquibase changelog, the JAAS login config, the key stores, the data.
# Missing files are laid out on the first start; later starts keep what is there.
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=${DIS_WORK:-$here/work}
mkdir -p "$work" && work=$(cd "$work" && pwd)
[ -f "$here/target/DisServer-1.0.jar" ] || (cd "$here" && mvn -q -B -DskipTests package)
cp "$here/target/DisServer-1.0.jar" "$work/" && rm -rf "$work/lib" && cp -r "$here/target/lib" "$work/"
cd "$work"
for f in "$here"/src/main/dist/*; do [ -e "$(basename "$f")" ] || cp -r "$f" .; done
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
mkdir -p resources webroot/summarizr summarizr
exec java $DIS_JAVA_OPTS -jar DisServer-1.0.jar "$@"
