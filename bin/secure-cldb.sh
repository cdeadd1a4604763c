#!/usr/bin/env bash
# Makes a runtime folder's settings those of a secure cluster, as an install's configure step does;
# bin/start-cldb.sh runs it when CLDB_SECURE=true. Usage: bin/secure-cldb.sh RUNTIME_DIR CLASSPATH
# In RUNTIME_DIR/conf it makes, once (kept over restarts): cldb.key, maprserverticket and mapruserticket
# (the cluster owner's tickets, by the security stand-in: GenKeys), a root CA (ca/root-ca.crt, its key
# in ca/root-ca.p12; ca/chain-ca.pem), the web server's key signed by it (ssl_keystore, with its
# settings in ssl-server.xml), ssl_truststore holding the root CA (password changeit), jaas.conf (the
# owner's ZooKeeper login, SASL DIGEST-MD5, for the znode ACLs of a secure cluster); and each time it
# sets secure=true in conf/mapr-clusters.conf and SASL logins in conf/zoo.cfg.
set -euo pipefail
run=$1 conf=$1/conf sp=
cluster=$(awk '!/^#/ && NF {print $1; exit}' "$conf/mapr-clusters.conf")
java -cp "$2" com.galvitor.security.GenKeys "$conf" "$cluster"
if [ ! -f "$conf/ssl_keystore" ]; then
  pass=$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')
  mkdir -p "$conf/ca"
  kt() { keytool -noprompt -storepass "${sp:-$pass}" -storetype PKCS12 "$@" >> "$run/logs/keytool.log" 2>&1; }
  ca=(-keystore "$conf/ca/root-ca.p12")
  ks=(-alias "$cluster" -keystore "$conf/ssl_keystore")
  san=san=dns:localhost,ip:127.0.0.1
  kt "${ca[@]}" -genkeypair -alias root-ca -keyalg RSA -validity 3650 -dname "CN=$cluster root CA" -ext bc:c
  kt "${ca[@]}" -exportcert -rfc -alias root-ca -file "$conf/ca/root-ca.crt"
  cp "$conf/ca/root-ca.crt" "$conf/ca/chain-ca.pem"
  kt "${ks[@]}" -genkeypair -keyalg RSA -validity 3650 -dname "CN=$(cat "$run/hostname")" -ext "$san"
  kt "${ks[@]}" -certreq -file "$conf/ssl_keystore.csr"
  kt "${ca[@]}" -gencert -alias root-ca -rfc -validity 3650 -ext "$san" -infile "$conf/ssl_keystore.csr" \
    -outfile "$conf/ssl_keystore.crt"
  kt -keystore "$conf/ssl_keystore" -importcert -alias root-ca -file "$conf/ca/root-ca.crt"
  kt "${ks[@]}" -importcert -file "$conf/ssl_keystore.crt"
  rm -f "$conf/ssl_keystore.csr" "$conf/ssl_keystore.crt"
  sp=changeit kt -keystore "$conf/ssl_truststore" -importcert -alias "$cluster" -file "$conf/ca/root-ca.crt"
  chmod 600 "$conf/ssl_keystore" "$conf/ca/root-ca.p12"
  cat > "$conf/ssl-server.xml" <<XML
<configuration>
  <property><name>ssl.server.keystore.location</name><value>$conf/ssl_keystore</value></property>
  <property><name>ssl.server.keystore.password</name><value>$pass</value></property>
  <property><name>ssl.server.keystore.type</name><value>PKCS12</value></property>
  <property><name>ssl.server.truststore.location</name><value>$conf/ssl_truststore</value></property>
  <property><name>ssl.server.truststore.password</name><value>changeit</value></property>
  <property><name>ssl.server.truststore.type</name><value>PKCS12</value></property>
</configuration>
XML
  chmod 600 "$conf/ssl-server.xml"
fi
if [ ! -f "$conf/jaas.conf" ]; then
  (umask 077; pass=$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n'); cat > "$conf/jaas.conf" <<JAAS
Server {
  org.apache.zookeeper.server.auth.DigestLoginModule required user_$(id -un)="$pass";
};
Client {
  org.apache.zookeeper.server.auth.DigestLoginModule required username="$(id -un)" password="$pass";
};
JAAS
  )
fi
# the ACLs of the CLDB's znodes give read to sasl:anyone: any user logged in
printf '%s\n' authProvider.sasl=org.apache.zookeeper.server.auth.SASLAuthenticationProvider \
  letAnySaslUserDoX=anyone >> "$conf/zoo.cfg"
sed -i "s/ secure=false / secure=true /" "$conf/mapr-clusters.conf"
