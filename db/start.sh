#!/bin/bash
# Installs MariaDB if it is missing, starts it if it is not running, and creates the
# database and user that the tests and the example use (settings: db.properties files).
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -qq
	apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || {
		mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
		(mysqld_safe --user=mysql >/dev/null 2>&1 &)
	}
	for i in $(seq 1 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS dnset CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dnset'@'localhost' IDENTIFIED BY 'dnset';
CREATE USER IF NOT EXISTS 'dnset'@'127.0.0.1' IDENTIFIED BY 'dnset';
GRANT ALL ON dnset.* TO 'dnset'@'localhost';
GRANT ALL ON dnset.* TO 'dnset'@'127.0.0.1';
SQL
