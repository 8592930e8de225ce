#!/usr/bin/env bash
# Makes the module test data of the main-installer flows: <folder>/Data/modules with the module zips
# <id>_<year>_<type>_<version>.zip and ProductModuleList.xml. <folder> is the media folder (sys.mediaDir)
# of a media run; <folder>/Data/modules is the folder the update server stand-in serves in a web run.
# Usage: bash stubs/flows/make-modules.sh <folder> [<id>_<year>_<type>_<version> ...]
#   (extra names add further zips, e.g. a newer DrTax3_1_S_3.3.0 for an update)
set -e
[ -n "$1" ] || { echo "Usage: $0 <folder> [<id>_<year>_<type>_<version> ...]" >&2; exit 2; }
dir="$1/Data/modules"
shift
mkdir -p "$dir"
dir="$(cd "$dir" && pwd)"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT

# Ids from tm/config/AllModuleDefinitions; year 1 type S for the system modules (the descriptors
# CreateConfigurationAction writes, ServerInstallerModuleAction's year and type); N/J canton modules,
# M for VAT (year 5 = 2001-2009), L for LA, T for TAXCALC; SwissTaxRates is not defined there (it is
# added as a hidden module).
modules=(
  DrTax3_1_S_3.2.0 DrTaxCore2_1_S_2.5.0 DrTaxServer3_1_S_3.2.0 DrTaxServerCore2_1_S_2.5.0 Reporting_1_S_1.4.0
  H2Skin_1_S_1.0.0 PostgresSkin2_1_S_1.0.0 MSSQLSkin2_1_S_1.0.0 DrTaxCHSrvInstaller_1_S_3.2.0
  ZH_2025_N_1.0.0 ZH_2026_N_1.1.0 BE_2026_N_1.0.0 ZH_2026_J_1.0.0 BE_2025_J_1.0.0
  MWST_5_M_1.0.0 MWST_2026_M_1.0.0 ConverterMwst_1_S_1.0.0 LA_2025_L_1.0.0 LA_2026_L_1.0.0
  TAXCALC_2026_T_1.0.0 KL_2026_S_1.0.0 CHTaxData_2026_S_1.0.0 SwissTaxRates_2010_S_1.0.0
  SnapformModule_1_S_1.0.0 ldap_1_S_1.0.0
  "$@"
)
for m in "${modules[@]}"; do
  IFS=_ read -r id year type version <<< "$m"
  rm -rf "$tmp/z" && mkdir -p "$tmp/z/UPD_META"
  echo "<module name=\"$id\" year=\"$year\" type=\"$type\" version=\"$version\"/>" > "$tmp/z/module.xml"
  case "$id" in
    DrTax3|DrTaxServer3) echo "<dependencies><dependency module=\"${id/3/Core2}\" year=\"1\" type=\"S\"/></dependencies>" > "$tmp/z/UPD_META/dependencies.xml" ;;
    DrTaxCHSrvInstaller) mkdir -p "$tmp/z/apps" && echo "network client installers $version" > "$tmp/z/apps/README.txt" ;;
  esac
  rm -f "$dir/$m.zip"
  (cd "$tmp/z" && jar --create --no-manifest --file "$dir/$m.zip" .)
done

# The module list (updater/ModuleListParser): server="true" server only, "false" client only, absent both.
cat > "$dir/ProductModuleList.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<modules>
  <module name="DrTax3" mandatory="true" server="false" comment="client application"><depends name="DrTaxCore2"/></module>
  <module name="DrTaxCore2" mandatory="true" server="false"/>
  <module name="DrTaxServer3" mandatory="true" server="true" comment="server application"><depends name="DrTaxServerCore2"/></module>
  <module name="DrTaxServerCore2" mandatory="true" server="true"/>
  <module name="Reporting" mandatory="true"/>
  <module name="H2Skin" mandatory="true" server="false"/>
  <module name="PostgresSkin2" mandatory="true" server="true"/>
  <module name="MSSQLSkin2" mandatory="true" server="true"/>
  <module name="ZH" mandatory="false"/>
  <module name="BE" mandatory="false"/>
  <module name="MWST" mandatory="false"/>
  <module name="ConverterMwst" mandatory="false"/>
  <module name="LA" mandatory="false"/>
  <module name="TAXCALC" mandatory="false"/>
  <module name="KL" mandatory="false"/>
  <module name="CHTaxData" mandatory="false"/>
  <module name="SwissTaxRates" mandatory="false"/>
  <module name="SnapformModule" mandatory="false"/>
  <module name="ldap" mandatory="false" server="true"/>
</modules>
EOF
echo "$dir"
