#!/usr/bin/env bash
# Test data for upgrade.flow: three earlier installations under <folder>, as the installers left them
# (.install4j/i4jruntime.jar, a placeholder here, and response.varfile in install4j's form):
#   standalone/  InstallationType 0, with the old Linux launcher DrTaxOffice
#   server/      InstallationType 1, its network client folder clients/apps (launchers, an old Mac bundle, a jre)
#   client/      a network client folder without response.varfile
# and client-upgrade.zip (apps/ holds the new client, setup/ is not the client's) in server/ and client/,
# where install4j's Install files action would put it.
# Usage: bash stubs/flows/make-upgrade.sh <folder>
set -e
d="$(mkdir -p "${1:?usage: make-upgrade.sh <folder>}" && cd "$1" && pwd)"
runtime() { mkdir -p "$1/.install4j" && : > "$1/.install4j/i4jruntime.jar"; }
varfile() { printf '# install4j response file\nInstallationType$Integer=%s\nInstallationDataPath=%s\n%s' "$2" "$d/data" "$3" > "$1/.install4j/response.varfile"; }
clientpart() {
  mkdir -p "$1/Old.app/Contents" "$1/jre/bin"
  echo old > "$1/DrTax.exe"; echo old > "$1/DrCalc.exe"; echo old > "$1/DrTaxOffice"; echo old > "$1/jre/bin/java"
  echo '<plist/>' > "$1/Old.app/Contents/Info.plist"
}
runtime "$d/standalone" && varfile "$d/standalone" 0 && echo old > "$d/standalone/DrTaxOffice"
runtime "$d/server" && varfile "$d/server" 1 "InstallationClientsPath=$d/clients"$'\n' && clientpart "$d/clients/apps"
runtime "$d/client" && clientpart "$d/client"
mkdir -p "$d/zip/apps/jre/bin" "$d/zip/apps/lib" "$d/zip/setup"
echo new > "$d/zip/apps/DrTax.exe"; echo new > "$d/zip/apps/jre/bin/java"; echo new > "$d/zip/apps/lib/client.jar"; echo new > "$d/zip/setup/readme.txt"
(cd "$d/zip" && rm -f ../client-upgrade.zip && zip -qr ../client-upgrade.zip apps setup) && rm -r "$d/zip"
cp "$d/client-upgrade.zip" "$d/server/" && mv "$d/client-upgrade.zip" "$d/client/"
