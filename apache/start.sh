#!/bin/sh
# Starts the Apache WebDAV server of httpd.conf in the foreground, on 127.0.0.1.
# Usage: apache/start.sh [DAV_HOME [DAV_PORT [DAV_SSL_PORT]]]
# (defaults: /tmp/davclient-apache, 8080, 8443). DAV_HOME is made when missing, with the
# collections www/dav/ and www/auth/ (Basic auth: user davuser, password davpass).
set -e
PATH=$PATH:/usr/sbin
DAV_HOME=${1:-/tmp/davclient-apache}
DAV_PORT=${2:-8080}
DAV_SSL_PORT=${3:-8443}
export DAV_HOME DAV_PORT DAV_SSL_PORT

mkdir -p "$DAV_HOME/www/dav" "$DAV_HOME/www/auth" "$DAV_HOME/var" "$DAV_HOME/run"
[ -f "$DAV_HOME/htpasswd" ] || htpasswd -cbB "$DAV_HOME/htpasswd" davuser davpass 2>/dev/null
[ -f "$DAV_HOME/server.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 365 \
    -subj /CN=127.0.0.1 -keyout "$DAV_HOME/server.key" -out "$DAV_HOME/server.crt" 2>/dev/null
# Run as root, Apache serves as www-data, which must be able to write there.
chmod 755 "$DAV_HOME"
chmod -R a+rwX "$DAV_HOME/www" "$DAV_HOME/var"

exec apache2 -f "$(cd "$(dirname "$0")" && pwd)/httpd.conf" -DFOREGROUND
