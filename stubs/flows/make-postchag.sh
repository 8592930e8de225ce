#!/usr/bin/env bash
# Test data for postchag.flow: <folder>/user/modules.list naming two module zips <id>_<year>_<type>_<version>.zip
# beside it (the installer's user files, read from the working directory).
# Usage: bash stubs/flows/make-postchag.sh <folder>
set -e
d="${1:?usage: make-postchag.sh <folder>}"
mkdir -p "$d/user" "$d/m"
: > "$d/user/modules.list"
for z in CHTaxData_2024_N_1.0 DrTaxCore2_1_S_2.3; do
  echo "<module id=\"${z%%_*}\"/>" > "$d/m/module.xml"
  (cd "$d/m" && rm -f "../user/$z.zip" && zip -q "../user/$z.zip" module.xml)
  echo "$z.zip" >> "$d/user/modules.list"
done
rm -r "$d/m"
