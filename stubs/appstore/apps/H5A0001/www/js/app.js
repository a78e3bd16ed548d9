document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('today').setAttribute('data-ready', 'true');
});
