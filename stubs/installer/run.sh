#!/usr/bin/env bash
# Stand-in for the install4j installer: runs a flow (GUI by default, -q unattended, -c console).
# Usage: bash stubs/installer/run.sh [-q|-c] <flow file> [NAME=value ...]
# Builds nothing: build the modules first (e.g. mvn -q -o install -pl 002_i4j,stubs/installer,...,001_beltavia).
# The classpath: the modules' target/classes (fresh classes first), 001_beltavia's resources, then every
# dependency of 001_beltavia in every scope (cached in stubs/installer/target/standin.classpath until a pom
# changes). STANDIN_JAVA_OPTS adds JVM options, e.g. -Dstandin.autoNext=500 -Dstandin.screenshots=/tmp/shots.
set -e
root="$(cd "$(dirname "$0")/../.." && pwd)"
cpfile="$root/stubs/installer/target/standin.classpath"
mkdir -p "$root/stubs/installer/target"
if [ ! -s "$cpfile" ] || [ -n "$(find "$root" -name pom.xml -newer "$cpfile" -not -path '*/target/*')" ]; then
  args=(-q -B dependency:build-classpath -pl 001_beltavia -Dmdep.includeScope=test -Dmdep.outputFile="$cpfile")
  (cd "$root" && { mvn -o "${args[@]}" || mvn "${args[@]}"; }) >&2
fi
cp=""
for d in 001_beltavia/target/classes 001_beltavia/src/main/resources 002_i4j/target/classes stubs/installer/target/classes \
         stubs/mssql/target/classes stubs/updateserver/target/classes; do
  [ -d "$root/$d" ] && cp="$cp$root/$d:"
done
exec java ${STANDIN_JAVA_OPTS} -cp "$cp$(cat "$cpfile")" com.beltavia.stubs.installer.StandInInstaller "$@"
