#!/usr/bin/env bash
# Builds the library, starts MariaDB and both stand-ins, runs example/Example.java, then stops the
# stand-ins it started.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
db/start.sh
java stubs/ApnsGateway.java > target/apns-gateway.log 2>&1 & APNS=$!
java stubs/AchGateway.java > target/ach-gateway.log 2>&1 & ACH=$!
trap 'kill $APNS $ACH 2>/dev/null || true; echo "--- APNs gateway stand-in:"; cat target/apns-gateway.log' EXIT
for _ in $(seq 60); do
  grep -q listening target/apns-gateway.log && grep -q listening target/ach-gateway.log && break
  sleep 0.5
done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/apns-gateway.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "target/classes:$(cat target/classpath.txt)" example/Example.java
sleep 1
