#!/usr/bin/env bash
# SoftHSM2 (Debian's softhsm2) stands in for a PKCS#11 token: this script writes its configuration
# into DIR and initialises a token there whose user PIN (and SO PIN) is PIN.
# Use: bash stubs/softhsm/init-token.sh DIR PIN, then export SOFTHSM2_CONF=DIR/softhsm2.conf
set -e
dir=${1:?usage: init-token.sh DIR PIN}
pin=${2:?usage: init-token.sh DIR PIN}
rm -rf "$dir"
mkdir -p "$dir/tokens"
cat > "$dir/softhsm2.conf" <<CONF
directories.tokendir = $dir/tokens
objectstore.backend = file
log.level = ERROR
CONF
SOFTHSM2_CONF="$dir/softhsm2.conf" softhsm2-util --init-token --free --label etpki --pin "$pin" --so-pin "$pin"
