#!/usr/bin/env bash
# Made the test data in this folder once, with openssl and the JDK's keytool:
# a CA certificate, a leaf certificate it signed (key usage digitalSignature, keyEncipherment),
# a CRL of that CA revoking serials 1000 (the leaf, reason keyCompromise) and 1002 (serials in hex), each as PEM and DER,
# store.p12 (password changeit): the leaf key with its chain, and the CA as a trusted entry,
# and other.pem: another CA's certificate with the leaf's serial number.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
cat > "$work/ca.cnf" <<CNF
[ca]
default_ca = etpki
[etpki]
database = $work/index.txt
default_md = sha256
default_crl_days = 7300
[leaf]
keyUsage = critical, digitalSignature, keyEncipherment
CNF
touch "$work/index.txt"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/ca.key" -subj "/C=US/O=ETPKI Test/CN=Test CA" \
  -days 7300 -set_serial 1 -out ca.pem
openssl req -newkey rsa:2048 -nodes -keyout "$work/leaf.key" -subj "/C=US/O=ETPKI Test/CN=Test Leaf" \
  -out "$work/leaf.csr"
openssl x509 -req -in "$work/leaf.csr" -CA ca.pem -CAkey "$work/ca.key" -set_serial 4096 -days 7300 \
  -extfile "$work/ca.cnf" -extensions leaf -out leaf.pem
printf 'R\t401231000000Z\t240101000000Z,keyCompromise\t1000\tunknown\t/CN=Revoked One\n' >> "$work/index.txt"
printf 'R\t401231000000Z\t240102000000Z\t1002\tunknown\t/CN=Revoked Two\n' >> "$work/index.txt"
openssl ca -config "$work/ca.cnf" -gencrl -keyfile "$work/ca.key" -cert ca.pem -out crl.pem
openssl x509 -in ca.pem -outform DER -out ca.der
openssl x509 -in leaf.pem -outform DER -out leaf.der
openssl crl -in crl.pem -outform DER -out crl.der
openssl pkcs12 -export -in leaf.pem -inkey "$work/leaf.key" -certfile ca.pem -name leaf \
  -out store.p12 -passout pass:changeit
keytool -importcert -noprompt -alias ca -file ca.pem -keystore store.p12 -storetype PKCS12 -storepass changeit
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/other.key" -subj "/C=US/O=ETPKI Test/CN=Other CA" \
  -days 7300 -set_serial 4096 -out other.pem
rm -rf "$work"
