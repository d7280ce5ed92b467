#!/usr/bin/env bash
# Stand-in for OLA's MySQL database: a MariaDB server (Debian's mariadb-server) with its own data
# folder, on 127.0.0.1:3307, lower_case_table_names=1, root with an empty password, so that the
# defaults in DatabaseConnectionConfiguration reach it. Starts it when it is not up, then (re)loads
# database OLA from ola.sql beside this script, so each run gives the sample back as it was.
# OLA_DB_DIR sets the data folder (default /tmp/simola-db).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${OLA_DB_DIR:-/tmp/simola-db}
sock="$dir/mysqld.sock"
client() { mariadb --no-defaults --socket="$sock" -uroot "$@"; }

if ! mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
	if [ ! -d "$dir/data/mysql" ]; then
		mkdir -p "$dir/data"
		mariadb-install-db --no-defaults --datadir="$dir/data" --user="$(id -un)" \
			--auth-root-authentication-method=normal --skip-test-db \
			--lower-case-table-names=1 > "$dir/install.log" 2>&1
	fi
	mariadbd --no-defaults --datadir="$dir/data" --socket="$sock" --pid-file="$dir/mysqld.pid" \
		--port=3307 --bind-address=127.0.0.1 --lower-case-table-names=1 --user="$(id -un)" \
		--skip-log-bin > "$dir/mysqld.log" 2>&1 &
	for i in $(seq 1 60); do
		mariadb-admin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
		sleep 0.5
	done
fi
client -e "DROP DATABASE IF EXISTS OLA; CREATE DATABASE OLA"
client OLA < "$here/ola.sql"
echo "OLA stand-in database ready on 127.0.0.1:3307"
