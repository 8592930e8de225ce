#!/usr/bin/env bash
# Starts a PostgreSQL cluster for the tests and the installer's server flows on 127.0.0.2:5432
# (the configuration screen refuses localhost and 127.0.0.1), with the role beltavia (password
# beltavia) owning the database beltavia. Installs Debian's postgresql when it is missing.
set -euo pipefail
pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(pgbin)" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(pgbin)
DATA=${BELTAVIA_PGDATA:-/tmp/beltavia-pgdata}
if su postgres -c "$BIN/pg_ctl -D $DATA status" >/dev/null 2>&1; then
    exit 0
fi
rm -rf "$DATA" && mkdir -p "$DATA" && chown postgres "$DATA"
su postgres -c "$BIN/initdb -D $DATA --auth-local=trust --auth-host=scram-sha-256" >/dev/null
su postgres -c "$BIN/pg_ctl -D $DATA -l $DATA/server.log -w start -o '-c listen_addresses=127.0.0.2 -c port=5432 -k /tmp'" >/dev/null
su postgres -c "$BIN/psql -h /tmp -p 5432 -q -c \"CREATE ROLE beltavia LOGIN PASSWORD 'beltavia'\" -c 'CREATE DATABASE beltavia OWNER beltavia'"
echo "PostgreSQL on 127.0.0.2:5432, database beltavia, user beltavia"
