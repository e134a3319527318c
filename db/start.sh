#!/usr/bin/env bash
# Starts a real MariaDB for this library on loopback port 3306, with its own data folder, and
# loads src/main/resources/schema.sql into PIER_DB and PIER_TEST. Running it twice is harmless.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=${PIER_DB_DATA:-/var/tmp/pier-mariadb}
SOCK=$DATA/mysqld.sock
CONF=src/main/resources/config.properties
prop() { grep "^$1=" "$CONF" | cut -d= -f2-; }

if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null 2>&1
  fi
  mariadbd --no-defaults --user=root --datadir="$DATA" --socket="$SOCK" --pid-file="$DATA/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --character-set-server=utf8mb4 >"$DATA/mysqld.log" 2>&1 &
  for _ in $(seq 60); do
    mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

USER=$(prop db.test.username); PASS=$(prop db.test.password)
for schema in PIER_DB PIER_TEST; do
  mariadb --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS $schema;
    CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASS';
    CREATE USER IF NOT EXISTS '$USER'@'127.0.0.1' IDENTIFIED BY '$PASS';
    GRANT ALL ON $schema.* TO '$USER'@'localhost';
    GRANT ALL ON $schema.* TO '$USER'@'127.0.0.1';"
  mariadb --socket="$SOCK" -uroot "$schema" < src/main/resources/schema.sql
done
echo "MariaDB ready on 127.0.0.1:3306 (PIER_DB, PIER_TEST)"
